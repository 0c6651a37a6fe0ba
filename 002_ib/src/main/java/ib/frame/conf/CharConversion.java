package ib.frame.conf;

import ib.frame.util.StringUtil;

/**
 * <pre>
 *
 * 설정값 문자셋 변환 (8859_1 -> KSC5601)
 *
 * </pre>
 */
public class CharConversion {

	/**
	 * <pre>
	 * Properties 로 읽은 8859_1 문자열을 KSC5601 로 변환
	 * </pre>
	 */
	public static String E2K(String str) {
		return StringUtil.ascToksc(str);
	}
}
