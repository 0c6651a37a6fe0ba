package ib.emma.block;

import ib.frame.exception.SysException;

/**
 * @description
 *   - 모번호 해쉬맵을 위한 Factory Class
 */
public class IBMONumFactory {

	/**
	 * Holds the IBMONumHashMap created on first use. Its map is static, so every instance sees the
	 * same entries.
	 */
	private static IBMONumHashMap moNum = null;
	
	/**
	 * moNum을 위한 Factory메서드
	 * @return IBMONumHashMap
	 * @throws SysException
	 */
	public static IBMONumHashMap getInstance() throws SysException {
		
		if(moNum==null) {
			synchronized(IBMONumHashMap.class) {
				moNum = new IBMONumHashMap();
			}
		}
		
		return moNum;
	}
}
