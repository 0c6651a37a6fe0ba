package ib.emma.block;

import java.util.HashMap;

/**
 * @description
 *   - 모번호별로 DBIndex를 관리하기 위한 클래스
 */
public class IBMONumHashMap {
	
	/**
	 * Static, so every instance reads and writes the same mo-number to DB index table.
	 */
	private static HashMap<String,Integer> moHashMap = new HashMap<String,Integer>();
	
	/**
	 * moHashMap HashMap에 값 Push 메서드
	 * @param value
	 * @param dbIndex
	 */
	public void addMONum(String value, int dbIndex) {
		moHashMap.put(value, dbIndex);
	}
	
	/**
	 * moHashMap HashMap의 Key값으로 dbIndex값 반환 메서드
	 * @param moNum
	 * @return
	 */
	public int getDBIndex(String moNum) {
		
		String newMonum = null;
		
		try {

			// A missing key makes the unboxing throw NullPointerException. That exception drives
			// the prefix fallback below.
			return moHashMap.get(moNum);
			
		} catch(NullPointerException e) {
			// Retries with one trailing character removed, so the longest registered prefix wins.
			// For example, with "1588" mapped to 3, "15881234" tries "1588123" and so on down to
			// "1588", then returns 3.
			newMonum = getNestedMoNum(moNum);
			
			// The number can no longer shrink, so unmatched numbers map to index 0.
			if(newMonum.length() == moNum.length()) return 0; 
			
			return getDBIndex(newMonum);
			
		}
				
	}
	
	/**
	 * 모번호를 Nested시켜주는 메서드
	 * @param moNum
	 * @return
	 */
	public String getNestedMoNum(String moNum) {
		String ret = null;
		
		// The floor is 5 characters with a leading '#' and 4 without. For example, "#12345"
		// becomes "#1234", and "#1234" comes back unchanged.
		if (moNum.charAt(0) == '#') {
			ret = (moNum.length()>5? moNum.substring(0,moNum.length()-1) : moNum);
		} else {
			ret = (moNum.length()>4? moNum.substring(0,moNum.length()-1) : moNum);
		}
		
		return ret;
	}
}
