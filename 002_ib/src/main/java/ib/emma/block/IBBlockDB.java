/*
 * Keeps eight static block tables, one callback table and one message table for each of SMT, URL,
 * MMT and LMS. The instance add methods write straight into the live static tables, or, once
 * onUseNewBlock has been called, into per-instance staging tables that changeBlock later publishes
 * by swapping references. The static is*Block lookups read only the live tables. A full reload
 * therefore runs onUseNewBlock, clearNewBlock, the add calls, then changeBlock, and readers see
 * the old rules until the swap.
 */
package ib.emma.block;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live tables are static and read by static lookups, so every instance and caller shares one
 * rule set. Each key is a regex string, and each value is the sendYn string returned when that
 * regex is found in the input.
 */
public class IBBlockDB {
	private static final Logger logger = LoggerFactory.getLogger(IBBlockDB.class);
	
	//SMT Block DB
	private static HashMap<String,String> mapSmtCbBlock = new HashMap<>();
	private static HashMap<String,String> mapSmtMsgBlock = new HashMap<>();
	
	//URL Block DB
	private static HashMap<String,String> mapUrlCbBlock = new HashMap<>();
	private static HashMap<String,String> mapUrlMsgBlock = new HashMap<>();
	
	//MMT Block DB
	private static HashMap<String,String> mapMmtCbBlock = new HashMap<>();
	private static HashMap<String,String> mapMmtMsgBlock = new HashMap<>();
	//LMS Block DB
	private static HashMap<String,String> mapLmsCbBlock = new HashMap<>();
	private static HashMap<String,String> mapLmsMsgBlock = new HashMap<>();
	
	/**
	 * Staging tables are filled while isUseNewBlock is set; they belong to this instance and
	 * become live only when changeBlock runs.
	 */
	private HashMap<String, String> newMapSmtCbBlock = new HashMap<>();
	private HashMap<String, String> newMapSmtMsgBlock = new HashMap<>();
	private HashMap<String, String> newMapUrlCbBlock = new HashMap<>();
	private HashMap<String, String> newMapUrlMsgBlock = new HashMap<>();
	private HashMap<String, String> newMapMmtCbBlock = new HashMap<>();
	private HashMap<String, String> newMapMmtMsgBlock = new HashMap<>();
	private HashMap<String, String> newMapLmsCbBlock = new HashMap<>();
	private HashMap<String, String> newMapLmsMsgBlock = new HashMap<>();
	
	/**
	 * Once onUseNewBlock sets it, it stays set for the life of the instance, so every later add
	 * goes to the staging tables.
	 */
	private boolean isUseNewBlock = false;
	
	public void onUseNewBlock() {
		isUseNewBlock = true;
	}
	
	/**
	 * Replaces the staging tables with new maps instead of clearing them in place, because after
	 * changeBlock the old staging maps are the live ones and clearing them would empty the live
	 * rules.
	 */
	public void clearNewBlock() {
		newMapSmtCbBlock = new HashMap<>();
		newMapSmtMsgBlock = new HashMap<>();
		newMapUrlCbBlock = new HashMap<>();
		newMapUrlMsgBlock = new HashMap<>();
		newMapMmtCbBlock = new HashMap<>();
		newMapMmtMsgBlock = new HashMap<>();
		newMapLmsCbBlock = new HashMap<>();
		newMapLmsMsgBlock = new HashMap<>();
	}
	
	/**
	 * Publishes by reference, so afterwards the staging and live maps are the same objects. Adds
	 * made before the next clearNewBlock land directly in the live tables.
	 */
	public void changeBlock() {
		mapSmtCbBlock = newMapSmtCbBlock;
		mapSmtMsgBlock= newMapSmtMsgBlock;
		mapUrlCbBlock = newMapUrlCbBlock;
		mapUrlMsgBlock= newMapUrlMsgBlock;
		mapMmtCbBlock = newMapMmtCbBlock;
		mapMmtMsgBlock= newMapMmtMsgBlock;
		mapLmsCbBlock = newMapLmsCbBlock;
		mapLmsMsgBlock= newMapLmsMsgBlock;
	}
	
	/**
	 * @param value
	 * @param sendYn
	 */
	public void addSmtCbBlock(String value, String sendYn) {
		// A put with an existing key replaces its sendYn, so each regex string keeps one value;
		// every add method repeats this branch for its own table pair.
		if(isUseNewBlock)
			newMapSmtCbBlock.put(value, sendYn);
		else
			mapSmtCbBlock.put(value, sendYn);
	}
	
	public void addSmtMsgBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapSmtMsgBlock.put(value, sendYn);
		else
			mapSmtMsgBlock.put(value, sendYn);
	}
	
	public void addUrlCbBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapUrlCbBlock.put(value, sendYn);
		else
			mapUrlCbBlock.put(value, sendYn);
	}
	
	public void addUrlMsgBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapUrlMsgBlock.put(value, sendYn);
		else
			mapUrlMsgBlock.put(value, sendYn);
	}
	
	public void addMmtCbBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapMmtCbBlock.put(value, sendYn);
		else
			mapMmtCbBlock.put(value, sendYn);
	}
	
	public void addMmtMsgBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapMmtMsgBlock.put(value, sendYn);
		else
			mapMmtMsgBlock.put(value, sendYn);
	}
	
	public void addLmsCbBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapLmsCbBlock.put(value, sendYn);
		else
			mapLmsCbBlock.put(value, sendYn);
	}
	
	public void addLmsMsgBlock(String value, String sendYn) {
		if(isUseNewBlock)
			newMapLmsMsgBlock.put(value, sendYn);
		else
			mapLmsMsgBlock.put(value, sendYn);
	}
	
	/**
	 * SMT 콜백 번호가 Block 번호에 해당 하는지 여부 반환.
	 * @param source
	 * @return
	 */
	public static String isSmtCbBlock(String source) {
		// Returns the sendYn of the first key whose regex is found anywhere in source, or null
		// when none is found or the table is empty. HashMap order is not defined, so when several
		// keys match, which value comes back is not fixed. For example, with key "ad.*free" and
		// source "get ad-free now", find succeeds on "ad-free" and that key's value is returned.
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapSmtCbBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				// Keys are recompiled on every call. A key that is not a valid regex, or a null
				// source, throws here and is logged, and that key counts as no match because ret
				// is still false.
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			// ret can only be true from the current key, since a true result leaves the loop at
			// once.
			if(ret) {
				retValue = mapSmtCbBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the SMT message table.
	 */
	public static String isSmtMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapSmtMsgBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapSmtMsgBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the URL callback table.
	 */
	public static String isUrlCbBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapUrlCbBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapUrlCbBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the URL message table.
	 */
	public static String isUrlMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapUrlMsgBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapUrlMsgBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the MMT callback table.
	 */
	public static String isMmtCbBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapMmtCbBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapMmtCbBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the MMT message table.
	 */
	public static String isMmtMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapMmtMsgBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapMmtMsgBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the LMS callback table.
	 */
	public static String isLmsCbBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapLmsCbBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapLmsCbBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Same scan over the LMS message table.
	 */
	public static String isLmsMsgBlock(String source) {
		String regex = null;
		String retValue = null;
		boolean ret = false;
		
		Iterator<String> it = mapLmsMsgBlock.keySet().iterator();
		while(it.hasNext()) {
			
			regex = it.next();
			try {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(source);
				ret = matcher.find();
			} catch(Exception e) {
				logger.warn("Exception occurred.",e);
			}
			
			if(ret) {
				retValue = mapLmsMsgBlock.get(regex);
				break;
			}
			
		}
		
		return retValue;
	}
	
	/**
	 * Standalone check that compiles one fixed pattern, searches one sample string and prints one
	 * of two messages; it does not touch the block tables.
	 */
	public static void main(String[] args) {
		String regex  = "*엄마";
		String source = "엄마 폰";
		
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(source);
		boolean ret = matcher.find();
		if(ret) {
			System.out.println("찾았음. 포함함");
		} else {
			System.out.println("못 찾음.없음.");
		}
	}
}
